// Stand-in for the pro.gravit launcher library: answer to LauncherRequest (empty).
package pro.gravit.launcher.base.events.request;

public final class LauncherRequestEvent {}
