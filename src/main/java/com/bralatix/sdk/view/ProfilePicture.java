package com.bralatix.sdk.view;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.Dimensions;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumSet;

public interface ProfilePicture {

    static enum DisplayType {
        ORIGINAL(
                Dimensions.getInvalidInstanceInPixels()),
        LARGE(
                700),
        MEDIUM(
                100),
        SMALL(
                50),
        TINY(
                20),
        MICRO(
                15),
        BANNER(
                200),
        EDIT(
                125);


        private final Dimensions<Integer> maxDimensions;


        private DisplayType(int maxSize){
            this(
                    maxSize,
                    maxSize);
        }


        private DisplayType(int maxWidth, int maxHeight){
            this(Dimensions.getInstanceInPixels(maxWidth, maxHeight));
        }


        private DisplayType(Dimensions<Integer> maxDimensions){
            this.maxDimensions = maxDimensions;
        }


        public static final DisplayType fromName(String name){
            // Falls back to ORIGINAL for names that match no constant.
            return ObjectsUtil.enumFromString(DisplayType.class, name, ORIGINAL);
        }


        /**
         * Returns ORIGINAL for null, non-pixel or wholly invalid dimensions; otherwise the
         * smallest alternative type the request fits within.
         */
        public static final DisplayType fromMaximumDimensions(Dimensions<Integer> requestedMaxDimensions){
            if(null == requestedMaxDimensions || !requestedMaxDimensions.hasAtLeastOneValidDimension() || requestedMaxDimensions.getUnits() != Dimensions.Units.PIXELS){
                return ORIGINAL;
            }
            DisplayType exactOrNextLargest = ORIGINAL;
            // EnumSet iterates in declaration order, LARGE to TINY, so the last match wins and is
            // the smallest fitting size. For example, a 60x60 request fits LARGE and MEDIUM but
            // not SMALL, so MEDIUM is returned.
            for(DisplayType type: getAlternativeVersionTypes()){
                if(requestedMaxDimensions.fitsWithin(type.maxDimensions)){
                    exactOrNextLargest = type;
                }
            }
            return exactOrNextLargest;
        }


        /**
         * BANNER, EDIT, MICRO and ORIGINAL are never chosen by fromMaximumDimensions, because only
         * these four are checked.
         */
        public static final EnumSet<DisplayType> getAlternativeVersionTypes(){
            return EnumSet.of(
                    LARGE,
                    MEDIUM,
                    SMALL,
                    TINY);
        }


        public final String getName(){
            return this.name().toLowerCase();
        }


        public final Dimensions<Integer> getMaxDimensions(){
            return this.maxDimensions;
        }

    }

    static enum OwnershipScope {
        /** The picture being referenced is the default for all users. */
        HARD_CODED_DEFAULT,
        /** The picture being referenced is the default for all users who don't have custom ones. */
        CUSTOM_DEFAULT,
        /** The picture being referenced is a custom designation for a specific user. */
        USER,
        /** The picture being referenced is a custom designation for a specific principal. */
        PRINCIPAL;

        /**
         * Ordinal 2 and any unknown value, negative ones included, map to USER.
         */
        public static final OwnershipScope fromOrdinal(int ordinalId){
            OwnershipScope scope;
            switch(ordinalId){
                case 0:
                    scope = HARD_CODED_DEFAULT;
                    break;
                case 1:
                    scope = CUSTOM_DEFAULT;
                    break;
                case 3:
                    scope = PRINCIPAL;
                    break;
                default:
                    scope = USER;
            }
            return scope;
        }
    }

    public DisplayType getDisplayType();

    public OwnershipScope getOwnershipScope();

    /**
     * Only USER scope counts as custom; PRINCIPAL-scoped pictures return false.
     */
    default public boolean isCustom(){
        if(OwnershipScope.USER == this.getOwnershipScope()){
            return true;
        }
        return false;
    }

    /**
     * Gets the user who owns this avatar.
     *
     * @return the user who owns the avatar, or null if there is no user associated with it.
     */
    public User getUser();

    /**
     * Gets the principal who owns this avatar.
     *
     * @return the principal who owns the avatar, or null if there is no principal associated with it.
     */
    public Principal getPrincipal();

    public Icon getImage();

    /**
     * The user wins over the principal; returns an empty string, never null, when neither is set.
     */
    default public String getOwnerDisplayName(){
        User user = this.getUser();
        if(null != user){
            return user.getDisplayName();
        }
        Principal principal = this.getPrincipal();
        if(null != principal){
            return principal.getDisplayName();
        }
        return "";
    }


}
