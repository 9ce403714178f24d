package org.bukkit;

/**
 * Stand-in for the server API's location; the stand-in server prints it on a teleport.
 */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " " + yaw + " " + pitch;
    }
}
