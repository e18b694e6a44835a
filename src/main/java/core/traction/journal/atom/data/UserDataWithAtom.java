/*
 * Binds user data to its user atom in both directions: loadData reads the data from the atom and
 * rethrows an IOException as a TractionRuntimeException, while loadAtom finds the atom through
 * Engine.atoms using the data's id.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.TractionRuntimeException;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;

public final class UserDataWithAtom<D extends UserData> extends DataWithAtom<D, User_>
{

	public UserDataWithAtom (D data)
	{
		super(data);
	}

	public UserDataWithAtom (User_ obj)
	{
		super(obj);
	}

	public UserDataWithAtom (D data, User_ user)
	{
		super(data, user);
	}

	@Override
	protected final D loadData (User_ user)
	{
		try
		{
			return (D) user.getUserData();
		}
		catch (IOException e)
		{
			throw TractionRuntimeException.fromException(e);
		}
	}

	@Override
	protected final User_ loadAtom (D data)
	{
		return Engine.atoms.getUser(data.getId());
	}


}
