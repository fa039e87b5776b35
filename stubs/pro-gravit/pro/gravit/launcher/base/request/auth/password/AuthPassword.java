// Stand-in for the pro.gravit launcher library: base of the password kinds sent with AuthRequest.
package pro.gravit.launcher.base.request.auth.password;

public abstract class AuthPassword {}
