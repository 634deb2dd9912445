/*
 * Mutable holder for one post shown by PostAdapter: fileName locates the saved image under
 * InstaDownload, imageUrl is where the redownload button fetches it again, and id keys the SQL
 * delete. profilePicLink has a setter but no getter.
 */
package ir.garlero.instadownloader.model;

public class PostItem {
    private int id;
    private String profilePicLink;
    private String profileName;
    /**
     * Name of the file inside the InstaDownload folder; the adapter uses it for decoding, opening,
     * sharing and saving.
     */
    private String fileName;
    private String content;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProfilePicLink(String profilePicLink) {
        this.profilePicLink = profilePicLink;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
