/*
 * Carries the server's reply to a token renewal: whether it succeeded and the newly issued access
 * token.
 */
package net.dalritec.circular.login;

/**
 * Answer of AuthService.updateToken: {"success": true, "accessToken": "..."}.
 */
public class UpdateTokenResponse {
    private boolean success;
    private String accessToken;

    public boolean getSuccess() {
        return success;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
