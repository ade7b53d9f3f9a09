package androidx.cardview;

public final class R {
    public static final class attr {}

    public static final class color {}

    public static final class dimen {}

    public static final class style {}

    public static final class styleable {
        public static final int[] a = {
                16843071,
                16843072,
                2130968755,
                2130968756,
                2130968757,
                2130968759,
                2130968760,
                2130968761,
                2130968919,
                2130968920,
                2130968922,
                2130968923,
                2130968925
        };
    }
}
