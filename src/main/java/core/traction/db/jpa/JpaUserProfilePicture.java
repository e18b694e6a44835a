package core.traction.db.jpa;

import com.bralatix.sdk.view.ProfilePicture;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A profile picture of a user: the uploaded file name and one stored PNG image per display type
 * (original, large, medium, ...). Each version is an image file data row of its own.
 */
@Entity
@Table(name = "TSI_USER_PROFILEPIC")
@DiscriminatorValue("PROFILEPIC")
public class JpaUserProfilePicture extends JpaTractionObject implements Serializable {
    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id", nullable = false, updatable = false)
    private JpaUser user;

    @Column(name = "file_name")
    private String fileName;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "original_file")
    private JpaImageFileData originalFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "large_file")
    private JpaImageFileData largeFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "medium_file")
    private JpaImageFileData mediumFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "small_file")
    private JpaImageFileData smallFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "tiny_file")
    private JpaImageFileData tinyFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "micro_file")
    private JpaImageFileData microFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "banner_file")
    private JpaImageFileData bannerFile;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "edit_file")
    private JpaImageFileData editFile;

    /**
     * Only for use by JPA.
     */
    public JpaUserProfilePicture() {
        super();
    }

    public JpaUserProfilePicture(Date fileDate, String fileName, JpaUser user) {
        super(JpaBase.newBase(fileDate), "PROFILEPIC");
        this.fileName = fileName;
        this.user = user;
    }

    public JpaUser getUser() {
        return user;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The stored image for the display type, or null when that version was not made.
     */
    public JpaImageFileData getVersion(ProfilePicture.DisplayType displayType) {
        switch (displayType) {
            case ORIGINAL: return originalFile;
            case LARGE:    return largeFile;
            case MEDIUM:   return mediumFile;
            case SMALL:    return smallFile;
            case TINY:     return tinyFile;
            case MICRO:    return microFile;
            case BANNER:   return bannerFile;
            case EDIT:     return editFile;
            default:       throw new IllegalArgumentException(String.valueOf(displayType));
        }
    }

    public void setVersion(JpaImageFileData file, ProfilePicture.DisplayType displayType) {
        switch (displayType) {
            case ORIGINAL: originalFile = file; break;
            case LARGE:    largeFile = file;    break;
            case MEDIUM:   mediumFile = file;   break;
            case SMALL:    smallFile = file;    break;
            case TINY:     tinyFile = file;     break;
            case MICRO:    microFile = file;    break;
            case BANNER:   bannerFile = file;   break;
            case EDIT:     editFile = file;     break;
            default:       throw new IllegalArgumentException(String.valueOf(displayType));
        }
    }
}
