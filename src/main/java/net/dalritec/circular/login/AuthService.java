package net.dalritec.circular.login;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Account API calls. Callers add the user's token as the x-access-token header themselves.
 */
public interface AuthService {
    /**
     * The paths have no leading slash, so Retrofit resolves them under the base URL's path.
     */
    @POST("api/token/update")
    Call<UpdateTokenResponse> updateToken(@Body UpdateTokenRequest request);

    @POST("api/user/list")
    Call<UserListItem> userList(@Body UserListRequest request);
}
