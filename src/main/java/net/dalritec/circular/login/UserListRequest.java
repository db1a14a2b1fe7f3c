package net.dalritec.circular.login;

/**
 * Body of AuthService.userList: {"id": "..."}, the text of the user id searched for.
 */
public class UserListRequest {
    /**
     * Serialised by field name, so id is the JSON key.
     */
    private final String id;

    public UserListRequest(String id) {
        this.id = id;
    }
}
