package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.controls.MemberOracle;
import com.bralatix.gwt.traction.client.controls.MemberSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Pills hold User objects; invite pills use the id -201 and carry the typed address instead of a
 * known member.
 */
public final class MemberPillBox extends PillBox<User, MemberOracle, MemberSearch>
{
    /**
     * create instance for email invitations - will use the 
     * constraints appropriate thereto, and also work with Project or Goal.
     */
    public static final MemberPillBox createInstanceForInvitation()
    {
        // Invitations need an email address and also search other addresses, since invitees may
        // not be members yet.
        return createInstanceWithDefaultPairProvider(
            createSearchControl(true, true));
    }

    /**
     * create instance with sensible defaults for making a normal / frequently used 
     * pill box for members in other places. 
     */
    public static final MemberPillBox createDefaultInstanceNoEmailRequired()
    {
        return createInstanceWithDefaultPairProvider(
            createSearchControl(false, true));
    }

    // this will apply to most "normal" onscreen uses of MemberPillBox.
    public static final MemberPillBox createInstanceWithDefaultPairProvider(MemberSearch search)
    {
        // Pill values are the user ids, so the submitted value of the box is a list of ids.
        return createInstance(search, User.getIdAsValue());
    }
    
    /**
     * create instance with the specified options.
     * 
     * @param search Oracle object to use
     * @param pair id & display name provider
     */
    public static final MemberPillBox createInstance(MemberSearch search, DisplayValuePairProvider<User> pair)
    {
        return new MemberPillBox(search, pair);
    }

    private static final MemberSearch createSearchControl(boolean requireEmailAddress, boolean searchOtherEmailAddresses)
    {
        return SimpleSuggestBoxFactory.createForMember(requireEmailAddress, searchOtherEmailAddresses);
    }
    
    /**
     * set accept on blur - typed text is accepted when the box
     * loses focus.
     */
    private MemberPillBox(MemberSearch search, DisplayValuePairProvider<User> pair)
    {
        super(search, pair);    
        // make sure the pill box knows what it is ...
        addStyleName("pillbox-user");
        // Accept on blur keeps a typed address from being lost when the user tabs or clicks away
        // without pressing enter.
        setAcceptOnBlur(true);
    }
    
    public Project getProject() { return oracle().getProject(); }
    public void setProject(Project p) { oracle().setProject(p); }
    
    public Goal getGoal() { return oracle().getGoal(); }
    public void setGoal(Goal g) { oracle().setGoal(g); }

    /**
     * allow new users that are not in the project or organization
     */
    public void setAllowNewUsers(boolean allowNewUsers) {
        // This flag also switches getTypedItems to free-text parsing, so any non-blank text
        // becomes one or more invite users.
        oracle().setAllowInviteNewUsers(allowNewUsers);
    }
    /**
     * this will undertake to get the types, if entered as "<name> <email>", or
     * just the email itself.
     * 
     * @param text Value from the textbox
     */
    @Override
    public List<? extends User> getTypedItems(String text) {
        // if allow anonymous input, we need it done differently
        if (GwtUtil.isNotBlank(text) && oracle().getAllowInviteNewUsers()) {
            // Text that resolves to no address still becomes a single invite built from the raw
            // text, so typed input is never dropped.
            ArrayList<User> ret = new ArrayList<User>();
            List<EmailAddress> addresses = EmailAddress.resolveAddresses(text);
            if (addresses.isEmpty()) {
                ret.add(User.createForInvite(text));
            }
            else {
                for (EmailAddress address : addresses) {
                    ret.add(User.createForInvite(address));
                }
            }
            return ret;
        }
        // standard
        return super.getTypedItems(text);
    }
    /**
     * this will handle the escape hatch for invites with "," in the email.
     */
    @Override
    protected List<User> getExpandedItemsForAdd(User evitem) {
        // Only users built from raw text carry userInput; returning null tells the caller to add
        // the item unchanged.
        if (evitem.userInput == null) {
            return null; // meaning normal processing
        }
        List<User> ret = new ArrayList<User>();
        // The raw text is resolved again when added, so text kept whole at typing time, such as a
        // quoted name with a comma, can expand to several invites.
        for (EmailAddress address : EmailAddress.resolveAddresses(evitem.userInput)){
            ret.add(User.createForInvite(address));
        }
        return ret;
    }

    // If this is an invitation, put a p-invite class on there
    @Override
    protected Pill<User> createNewPill(User item) {
        Pill<User> ret = super.createNewPill(item);
        // -201 marks a user created for an invite; known members keep the plain pill style.
        if (item.id == -201) { // invitation id
            ret.addStyleName("p-invite");
            // show the invited address as the title of the p-invite
            String address = item.getPreferredEmail();
            // The title is set only when there is an address, so a blank address adds no empty
            // tooltip.
            if (GwtUtil.isNotBlank(address)) {
                ret.setTitle(address);
            }
        }
        return ret;
    }
}
