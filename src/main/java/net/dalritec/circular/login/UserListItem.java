package net.dalritec.circular.login;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of AuthService.userList: {"id_list": [{"id": "...", "name": "..."}, ...]}, the users whose
 * id matches the searched text.
 */
public class UserListItem {
    /**
     * Named after the JSON key id_list, so it must keep this name. It starts as an empty list.
     */
    public List<User> id_list = new ArrayList<>();

    public static class User {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
