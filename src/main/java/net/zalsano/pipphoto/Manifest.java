package net.zalsano.pipphoto;

/**
 * Declares one permission name string scoped under the app's own package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.zalsano.pipphoto.permission.C2D_MESSAGE";
    }
}
