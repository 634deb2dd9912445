/*
 * Mutable holder for one row of the Downloads table, filled column by column by DownloadsFragment.
 * Each field has a plain getter and setter with no checks, so a null column stays null.
 */
package ir.garlero.instadownloader.model;

public class DownloadRecord {

	/**
	 * Copied from the id column, which the query sorts on descending.
	 */
	private int id;
    private String profilePicLink;
    private String profileName;
    private String imageLink;
    /**
     * Filled from the "image" column, separate from imageLink, which comes from "image_link".
     */
    private String image;
    private String content;
    private String type;
    private String postLink;
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setProfilePicLink(String profilePicLink) {
		this.profilePicLink = profilePicLink;
	}
	
	public String getProfilePicLink() {
		return profilePicLink;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	public String getProfileName() {
		return profileName;
	}
	
	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}
	
	public String getImageLink() {
		return imageLink;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public void setPostLink(String postLink) {
		this.postLink = postLink;
	}
	
	public String getPostLink() {
		return postLink;
	}
	
}
