package androidx.emoji2.text;

/** Triplet ; comme options de requête : a = Referer, b = User-Agent, c = Cookie. */
public final class v_2 {
    public final Object a, b, c;

    public v_2(Object a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
