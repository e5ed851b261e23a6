package com.zenremex.mycommun;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenremex.mycommun.permission.C2D_MESSAGE";
    }
}
