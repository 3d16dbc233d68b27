/*
 * Plain holder for a signed-in user's credentials and profile data: seven strings read and written
 * through getters and setters, with no checks or derived values.
 */
package eu.seldevex.photoprints.models;

public class Authentication {
    private String googleCredential;
    private String profilePicture;
    private String tokenSecret;
    private String oauthToken;
    private String accessToken;
    private String userId;
    private String userName;

    /**
     * Sets four of the seven fields; googleCredential, tokenSecret and profilePicture stay null
     * until their setters are called.
     */
    public Authentication(String oauthToken, String accessToken, String userId, String userName) {
        this.oauthToken = oauthToken;
        this.accessToken = accessToken;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public Authentication() {
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGoogleCredential() {
        return googleCredential;
    }

    public void setGoogleCredential(String googleCredential) {
        this.googleCredential = googleCredential;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }
}
