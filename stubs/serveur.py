"""Replacement of the app's own site (stubs/): the HTTPS server that runs every endpoint module.

    python3 stubs/serveur.py [--port 8443]   serve https://localhost:PORT (Reglages `base`)
    python3 stubs/serveur.py certificat      only make the certificate and the trust store
    python3 stubs/serveur.py code [pseudo]   print a new enrolment code for an account

Each stubs/*.py module beside this one (other than commun.py) is loaded and registers its
endpoints with commun.route. The certificate covers the names of stubs/donnees/hotes.txt; the
JVM that runs the app trusts it through -Djavax.net.ssl.trustStore=target/stubs/confiance.p12
(-Djavax.net.ssl.trustStorePassword=changeit). Not the real site: a stand-in for this machine.
"""
import glob
import importlib
import os
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import commun
from commun import DONNEES, ETAT, Requete, nouveau_code

CLE, CERTIFICAT = os.path.join(ETAT, "cle.pem"), os.path.join(ETAT, "certificat.pem")
CONFIANCE = os.path.join(ETAT, "confiance.p12")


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
    with open(hotes) as f:
        noms = [l.strip() for l in f if l.strip() and not l.startswith("#")]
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
        requete = Requete(self.command, self.path, self.headers, corps, "localhost")
        for prefixe, f in commun.FLUX.items():
            if requete.chemin.startswith(prefixe) and self.command == "GET":
                self.close_connection = True
                return f(requete, self)
        methodes = commun.ROUTES.get(requete.chemin)
        if methodes is None:
            r = commun.erreur(404, "introuvable", "Aucune page à cette adresse.")
        elif self.command not in methodes:
            r = commun.erreur(405, "methode", "Méthode non acceptée.")
        else:
            r = methodes[self.command](requete)
        self.send_response(r.code)
        for k, v in r.entetes.items():
            self.send_header(k, v)
        if r.code != 304:
            self.send_header("Content-Type", r.type)
        self.send_header("Content-Length", str(len(r.corps)))
        self.end_headers()
        self.wfile.write(r.corps)

    do_GET = do_POST = traiter

    def log_message(self, format, *args):
        sys.stderr.write("stubs: %s\n" % (format % args))


def servir(port):
    certificat()
    sys.path.insert(0, commun.ICI)
    for f in sorted(glob.glob(os.path.join(commun.ICI, "*.py"))):
        nom = os.path.basename(f)[:-3]
        if nom not in ("commun", "serveur"):
            importlib.import_module(nom)
    contexte = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexte.load_cert_chain(CERTIFICAT, CLE)
    serveur = ThreadingHTTPServer(("127.0.0.1", port), Gestionnaire)
    serveur.daemon_threads = True
    serveur.socket = contexte.wrap_socket(serveur.socket, server_side=True)
    print("stubs: https://localhost:%d" % serveur.server_address[1], flush=True)
    serveur.serve_forever()


if __name__ == "__main__":
    a = sys.argv[1:]
    if a[:1] == ["certificat"]:
        certificat()
    elif a[:1] == ["code"]:
        print(nouveau_code(a[1] if len(a) > 1 else commun.donnees("comptes.json")["comptes"][0]["pseudo"]))
    else:
        servir(int(a[a.index("--port") + 1]) if "--port" in a else 8443)
