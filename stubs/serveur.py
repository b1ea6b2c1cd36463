"""Replacement of the app's own site (stubs/): the HTTPS server that runs every endpoint module.

    python3 stubs/serveur.py [--port 8443] [--ip 127.0.0.1]
        serve https://localhost:PORT (Reglages `base`), and the public names of hotes.txt on IP:443
    python3 stubs/serveur.py certificat      only make the certificate, the trust store, the hosts file
    python3 stubs/serveur.py code [pseudo]   print a new enrolment code for an account

Each stubs/*.py module beside this one (other than commun.py) is loaded and registers its
endpoints with commun.route (the site's own, or a public host name's: `hote=`). The certificate
covers the names of stubs/donnees/hotes.txt; the JVM that runs the app trusts it through
-Djavax.net.ssl.trustStore=target/stubs/confiance.p12 (-Djavax.net.ssl.trustStorePassword=changeit)
and finds those names on this machine through -Djdk.net.hosts.file=target/stubs/hosts, written at
start. Not the real servers: stand-ins for this machine.
"""
import glob
import importlib
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import commun
from commun import DONNEES, ETAT, Requete, nouveau_code

CLE, CERTIFICAT = os.path.join(ETAT, "cle.pem"), os.path.join(ETAT, "certificat.pem")
CONFIANCE = os.path.join(ETAT, "confiance.p12")
HOSTS = os.path.join(ETAT, "hosts")


def fichier_hosts(ip):
    """Le fichier hosts de la JVM (jdk.net.hosts.file) : chaque nom de hotes.txt vers [ip]."""
    os.makedirs(ETAT, exist_ok=True)
    with open(HOSTS, "w") as f:
        f.write("127.0.0.1 localhost\n" + "".join("%s %s\n" % (ip, n) for n in commun.noms_publics() if n != "localhost"))


def certificat():
    """Certificat auto-signé (clé et certificat PEM pour ce serveur) et trust store PKCS12 pour la JVM."""
    os.makedirs(ETAT, exist_ok=True)
    hotes = os.path.join(DONNEES, "hotes.txt")
    # Refait seulement quand la liste des noms a changé depuis.
    if os.path.isfile(CONFIANCE) and os.path.getmtime(CONFIANCE) >= os.path.getmtime(hotes):
        return
    for f in (CONFIANCE, CLE, CERTIFICAT):
        if os.path.isfile(f):
            os.remove(f)
    noms = commun.noms_publics()
    san = ",".join(["IP:127.0.0.1"] + ["DNS:" + n for n in noms])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=" + noms[0], "-addext", "subjectAltName=" + san,
                    "-keyout", CLE, "-out", CERTIFICAT], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", CERTIFICAT,
                    "-keystore", CONFIANCE, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)


class Gestionnaire(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def traiter(self):
        longueur = int(self.headers.get("Content-Length") or 0)
        corps = self.rfile.read(longueur) if longueur else b""
        # HEAD : la réponse du GET, sans son corps.
        methode = "GET" if self.command == "HEAD" else self.command
        requete = Requete(methode, self.path, self.headers, corps, "localhost")
        for (hote, prefixe), f in commun.FLUX.items():
            if hote == requete.hote and requete.chemin.startswith(prefixe) and self.command == "GET":
                self.close_connection = True
                return f(requete, self)
        methodes = commun.ROUTES.get((requete.hote, requete.chemin)) or next(
            ({"GET": f} for (hote, prefixe), f in commun.PREFIXES.items()
             if hote == requete.hote and requete.chemin.startswith(prefixe)), None)
        if methodes is None:
            r = commun.erreur(404, "introuvable", "Aucune page à cette adresse.")
        elif methode not in methodes:
            r = commun.erreur(405, "methode", "Méthode non acceptée.")
        else:
            r = methodes[methode](requete)
        self.send_response(r.code)
        for k, v in r.entetes.items():
            self.send_header(k, v)
        if r.code != 304:
            self.send_header("Content-Type", r.type)
        self.send_header("Content-Length", str(len(r.corps)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(r.corps)

    do_GET = do_POST = do_HEAD = traiter

    def log_message(self, format, *args):
        sys.stderr.write("stubs: %s\n" % (format % args))


def ecouter(adresse, contexte):
    serveur = ThreadingHTTPServer(adresse, Gestionnaire)
    serveur.daemon_threads = True
    serveur.socket = contexte.wrap_socket(serveur.socket, server_side=True)
    return serveur


def servir(port, ip):
    certificat()
    fichier_hosts(ip)
    sys.path.insert(0, commun.ICI)
    for f in sorted(glob.glob(os.path.join(commun.ICI, "*.py"))):
        nom = os.path.basename(f)[:-3]
        if nom not in ("commun", "serveur"):
            importlib.import_module(nom)
    contexte = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexte.load_cert_chain(CERTIFICAT, CLE)
    serveur = ecouter(("127.0.0.1", port), contexte)
    # Les noms publics (un seul certificat les couvre tous), sur le port https habituel.
    threading.Thread(target=ecouter((ip, 443), contexte).serve_forever, daemon=True).start()
    print("stubs: https://localhost:%d" % serveur.server_address[1], flush=True)
    serveur.serve_forever()


if __name__ == "__main__":
    a = sys.argv[1:]
    if a[:1] == ["certificat"]:
        certificat()
        fichier_hosts("127.0.0.1")
    elif a[:1] == ["code"]:
        print(nouveau_code(a[1] if len(a) > 1 else commun.donnees("comptes.json")["comptes"][0]["pseudo"]))
    else:
        servir(int(a[a.index("--port") + 1]) if "--port" in a else 8443, a[a.index("--ip") + 1] if "--ip" in a else "127.0.0.1")
