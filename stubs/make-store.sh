#!/usr/bin/env bash
# STAND-IN, not part of the program: makes windows-my.p12, the PKCS12 file that WindowsMyProvider
# serves as the Windows personal certificate store ("Windows-MY"), when it is missing. Like that store
# it holds key entries only: signer1 and signer2 (Digital Signature + Non-Repudiation, issued by a test
# CA, each chain holding it), plain (Key Encipherment only) and expired (a signing certificate that has
# expired). The CA's own key stays in ca.p12. Both files are generated, not committed.
set -e
cd "$(dirname "$0")"
[ -f windows-my.p12 ] && exit 0
pw=changeit
rm -f ca.p12 new.p12
keytool -genkeypair -keystore ca.p12 -storepass $pw -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Stand-in Test CA, O=Security" -ext bc:c -ext KU:c=keyCertSign,cRLSign
keytool -exportcert -keystore ca.p12 -storepass $pw -alias ca -rfc > ca.pem
entry() { # alias, key usages, gencert's dates
    keytool -genkeypair -keystore new.p12 -storepass $pw -alias $1 -keyalg RSA -keysize 2048 -dname "CN=$1, O=Security"
    keytool -certreq -keystore new.p12 -storepass $pw -alias $1 |
        keytool -gencert -keystore ca.p12 -storepass $pw -alias ca -rfc -ext KU:c=$2 ${@:3} > chain.pem
    cat ca.pem >> chain.pem
    keytool -importcert -noprompt -keystore new.p12 -storepass $pw -alias $1 -file chain.pem
}
entry signer1 digitalSignature,nonRepudiation -validity 1825
entry signer2 digitalSignature,nonRepudiation -validity 1825
entry plain keyEncipherment -validity 1825
entry expired digitalSignature,nonRepudiation -startdate -2y -validity 365
rm ca.pem chain.pem
mv new.p12 windows-my.p12
