// Stand-in for the pro.gravit launcher library: what an enabled optional mod does.
package pro.gravit.launcher.base.profiles.optional.actions;

public abstract class OptionalAction {}
