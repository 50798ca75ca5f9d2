package unnamed;

public class Camera {

    public final Vector3 origin = new Vector3();
    public final Point2 projected = new Point2();
    public int nearPlane;

    public int focalLength;

    public int sinYaw;
    public int cosYaw;
    public int sinPitch;
    public int cosPitch;
    public int anchorX;
    public int anchorY;
    public ClipRect anchor;
    public final Vector3 local = new Vector3();
    public final Vector3 rotated = new Vector3();

    public Camera() {
        anchorX = 0;
        anchorY = 0;
        anchor = null;
        new Vector3();
        nearPlane = TrigMath.toFixed8(TrigMath.toFixed(2));
        focalLength = TrigMath.toFixed8(TrigMath.toFixed(2));
        sinYaw = 0;
        cosYaw = TrigMath.cos(sinYaw);
        sinPitch = 0;
        cosPitch = TrigMath.cos(sinPitch);
        origin.x = 0;
        origin.y = 0;
        origin.z = 0;
        projected.x = 0;
        projected.y = 0;
    }

    public final void setOrigin(int x, int y, int z) {
        origin.x = x;
        origin.y = y;
        origin.z = z;
    }

    public final void setRotation(int yaw, int pitch) {
        projected.x = yaw;
        projected.y = pitch;
        cosYaw = TrigMath.cos(projected.x);
        sinYaw = TrigMath.sin(projected.x);
        cosPitch = TrigMath.cos(projected.y);
        sinPitch = TrigMath.sin(projected.y);
    }

    public final void setAnchor(ClipRect dimensions, int x, int y) {
        anchor = dimensions;
        anchorX = x;
        anchorY = y;
    }

    // Moves the point into camera space, then rotates it by yaw and pitch (fixed point, 4 fraction bits).
    public final void projectFixed(Vector3 point, Vector3 result) {
        local.x = TrigMath.toFixedAlt(point.x) - TrigMath.identityA(origin.x);
        local.y = TrigMath.toFixedAlt(point.y) - TrigMath.identityA(origin.y);
        local.z = TrigMath.toFixedAlt(point.z) - TrigMath.identityA(origin.z);
        rotated.x = (cosYaw * local.x - sinYaw * local.z) >> 4;
        rotated.y = -local.y;
        rotated.z = (sinYaw * local.x + cosYaw * local.z) >> 4;
        result.x = rotated.x;
        result.y = (cosPitch * rotated.y - ((sinPitch * rotated.z) >> 4)) >> 4;
        result.z = (sinPitch * rotated.y + ((cosPitch * rotated.z) >> 4)) >> 4;
    }

    public final void projectRef(Triplet point, Vector3 result) {
        local.x = TrigMath.toFixedAlt(point.valueA) - TrigMath.identityA(origin.x);
        local.y = TrigMath.toFixedAlt(point.valueB) - TrigMath.identityA(origin.y);
        local.z = TrigMath.toFixedAlt(point.valueC) - TrigMath.identityA(origin.z);
        rotated.x = (cosYaw * local.x - sinYaw * local.z) >> 4;
        rotated.y = -local.y;
        rotated.z = (sinYaw * local.x + cosYaw * local.z) >> 4;
        result.x = rotated.x;
        result.y = (cosPitch * rotated.y - ((sinPitch * rotated.z) >> 4)) >> 4;
        result.z = (sinPitch * rotated.y + ((cosPitch * rotated.z) >> 4)) >> 4;
    }

    public final void projectFloat(Vector3 point, Vector3 result) {
        local.x = point.x - origin.x;
        local.y = point.y - origin.y;
        local.z = point.z - origin.z;
        rotated.x = (cosYaw * local.x - sinYaw * local.z) >> 4;
        rotated.y = -local.y;
        rotated.z = (sinYaw * local.x + cosYaw * local.z) >> 4;
        result.x = rotated.x;
        result.y = (cosPitch * rotated.y - ((sinPitch * rotated.z) >> 4)) >> 4;
        result.z = (sinPitch * rotated.y + ((cosPitch * rotated.z) >> 4)) >> 4;
    }

    // Returns false when the point lies in front of the near plane.
    public boolean projectToScreen(Vector3 point, Point2 result) {
        if (point.z < nearPlane) {
            return false;
        }
        result.x = TrigMath.mulDiv(point.x, anchorX, point.z) + anchor.centerX;
        result.y = TrigMath.mulDiv(point.y, anchorY, point.z) + anchor.centerY;
        return true;
    }

    public boolean projectToScreenPoint(Vector3 point, Vector3 result) {
        if (point.z < nearPlane) {
            return false;
        }
        result.x = TrigMath.mulDiv(point.x, anchorX, point.z) + anchor.centerX;
        result.y = TrigMath.mulDiv(point.y, anchorY, point.z) + anchor.centerY;
        return true;
    }

    public final void setNearPlane(int distance) {
        nearPlane = TrigMath.toFixed8(distance);
        if (nearPlane <= 0) {
            nearPlane = 1;
        }
    }

    public final void setFocalLength(int length) {
        focalLength = TrigMath.toFixed8(length);
        if (focalLength <= 0) {
            focalLength = 1;
        }
    }

    public char getOrthoFlag() {
        return '\u0000';
    }
}
