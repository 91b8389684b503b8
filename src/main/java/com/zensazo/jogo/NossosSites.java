package com.zensazo.jogo;

import android.net.Uri;

// quem é nosso: as duas pontes olham daqui.
final class NossosSites {

    private NossosSites() {}

    // o host é um dos nossos?
    static boolean host(String host) {
        if (host == null) return false;
        // lowercased first; only these exact names match, no other subdomains.
        switch (host.toLowerCase()) {
            case "jogo-um.example":
            case "jogo-dois.example":
            case "www.jogo-um.example":
            case "www.jogo-dois.example":
                return true;
            default:
                return false;
        }
    }

    // a URL toda: tem de ser https e de um host nosso.
    static boolean url(String s) {
        if (s == null) return false;
        Uri u = Uri.parse(s);
        // http or any other scheme fails, even on one of the hosts.
        return "https".equals(u.getScheme()) && host(u.getHost());
    }
}
