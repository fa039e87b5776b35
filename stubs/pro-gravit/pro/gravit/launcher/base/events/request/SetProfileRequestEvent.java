// Stand-in for the pro.gravit launcher library: answer to SetProfileRequest (empty).
package pro.gravit.launcher.base.events.request;

public final class SetProfileRequestEvent {}
