/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package jp.co.cyvalia.games.mimikoi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.cyvalia.games.mimikoi.permission.C2D_MESSAGE";
    }
}
