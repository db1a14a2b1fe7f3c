package net.dalritec.circular.login;

/**
 * Body of AuthService.updateToken. It has no fields: the token to renew travels in the
 * x-access-token header, so the body is {}.
 */
public class UpdateTokenRequest {
}
