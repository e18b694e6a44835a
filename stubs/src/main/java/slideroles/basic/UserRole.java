// Stands in for slideroles.basic.UserRole (Apache Slide's example "roles" classes, never
// published): the role of a Slide subject node that is a user.
package slideroles.basic;

public interface UserRole {

    /** The name to show for the user. */
    String getDisplayName();
}
