/*
 * Builds TractionHttpService instances that differ only in which ContextFactory method creates the
 * request context. AbstractTractionHttpService casts the request and response to the servlet types
 * and checks server state in a fixed order. It then calls createContextImpl and attaches the
 * resulting context to the request. SimpleTractionHttpService fills in createContextImpl by
 * calling a ContextCreator given at construction, and the static factories pass ContextFactory
 * method references as that creator.
 */
package tsi.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;

import core.traction.Engine;

import java.io.IOException;
import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

@Beta
public final class TractionHttpServiceUtil {

	/**
	 * Matches the signature of the ContextFactory methods, so each factory below can pass one as a
	 * method reference.
	 */
	@FunctionalInterface
	public static interface ContextCreator {
		public Context_ create(TsiServletRequest req, TsiServletResponse res) throws IOException;
	}

	protected static abstract class AbstractTractionHttpService implements TractionHttpService {

		// ==============================================================
		// --public methods--
		// ==============================================================

		@Override
		public final void initializeRequest(TractionRequest request) {
			((TsiServletRequest) request).init();
		}

		@Override
		public final Context createContext(TractionRequest request, TractionResponse response) throws IOException {

			// These casts throw ClassCastException if the request or response is not the servlet
			// implementation.
			TsiServletRequest req = (TsiServletRequest) request;
			TsiServletResponse res = (TsiServletResponse) response;

			//
			// Check preconditions before constructing the context
			//
			if (Engine.shutdown.inShutdown()) {
				// Checked first, so a server that is shutting down fails before any initialization
				// check or request init runs.
				throw new ServerShuttingDownException();
			}
			ServerAdmin.checkSuccessfulInitializationX();
			req.init();
			if (ServerAdmin.redirectToLicenseSetup()) {
				// Since the license is checked before the journal, a server missing both reports
				// the license message.
				throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
			}
			if (ServerAdmin.redirectToJournalSetup()) {
				throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
			}

			// Construct the context
			Context_ ctx = createContextImpl((TsiServletRequest) request, (TsiServletResponse) response);
			// Storing the context on the request lets later code that holds only the request reach
			// it.
			req.ctx = ctx;
			return ctx;
		}

		// ==============================================================
		// --protected methods--
		// ==============================================================

		protected abstract Context_ createContextImpl(TsiServletRequest req, TsiServletResponse res) throws IOException;
	}

	public static final class SimpleTractionHttpService extends AbstractTractionHttpService {

		private final ContextCreator creator;

		public SimpleTractionHttpService(ContextCreator creator) {
			// A null creator fails here at construction with a NullPointerException naming
			// ContextCreator, rather than on the first request.
			this.creator = Objects.requireNonNull(creator, "ContextCreator");
		}

		// =========================================================================
		// --protected methods--
		// =========================================================================

		@Override
		protected final Context_ createContextImpl(TsiServletRequest req, TsiServletResponse res) throws IOException {
			return creator.create(req, res);
		}

	}

	public static final TractionHttpService createInstanceNormal() {
		// Uses ContextFactory.createNormal for the context.
		return new SimpleTractionHttpService(ContextFactory::createNormal);
	}

	public static final TractionHttpService createInstanceDefaultingToVisitor() {
		// Uses ContextFactory.createContextDefaultToVisitor for the context.
		return new SimpleTractionHttpService(ContextFactory::createContextDefaultToVisitor);
	}

	public static final TractionHttpService createInstanceForLogin() {
		// Uses ContextFactory.createForLogin for the context.
		return new SimpleTractionHttpService(ContextFactory::createForLogin);
	}

	public static final TractionHttpService createInstanceForCustomAuthExceptionHandling() {
		// Uses ContextFactory.createNormalWithAuthExceptionWrapping for the context.
		return new SimpleTractionHttpService(ContextFactory::createNormalWithAuthExceptionWrapping);
	}

}
