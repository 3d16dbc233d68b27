/*
 * Pairs a name with a profile picture address as two plain strings with a getter and setter each;
 * neither is checked, and both start null.
 */
package eu.seldevex.photoprints.models;

/**
 * The signed-in user's name and profile picture address.
 */
public class UserAccount {
    private String name;
    private String profilePicture;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }
}
