package androidx.emoji2.text;

import com.getcapacitor.f_2;

import java.util.LinkedHashMap;

/** Constructeur de requête HTTP. */
public final class z_2 {
    public String url;
    public String method;
    public final LinkedHashMap<String, String> headers;

    public z_2(int headerCount) {
        headers = new LinkedHashMap<>(headerCount);
    }

    public void k(String url) {
        this.url = url;
    }

    public void h(String method, Object body) {
        this.method = method;
    }

    /** Ajoute un en-tête ; une valeur nulle ou vide n'envoie rien. */
    public void c(String name, Object value) {
        if (value != null && !value.toString().isEmpty()) headers.put(name, value.toString());
    }

    public f_2 a() {
        return new f_2(url, method, headers);
    }
}
