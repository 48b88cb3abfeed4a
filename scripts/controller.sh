#!/usr/bin/env bash
# Starts a controller as a JAC runs it, here: in the sandbox (empty /opt/jac, /tmp/jac,
# /media/jacUsb, /var/log/jac), with the JAC_BIS and APPLICATION_BIS of the system installed the
# way the controller's BisParameter writes them, the firmware files of its boards, the BFB device
# stand-in on a pseudo-terminal linked as /dev/ttyACM0 (the JAC's hub pair and the boards of the
# application; their telegram values in files of DIR that you edit while it runs), then the
# controller on a test host whose eth0 is 10.200.0.1 (this machine is 10.200.0.2 on its link).
# RZ and BHNL look for their BSMS at 10.200.0.2:5500 (standin.bsms.Bsms, see the README).
#   sudo scripts/controller.sh rz|rs|bnl|bhnl|cf|jac [DIR]
set -e
app=$1
repo=$(cd "$(dirname "$0")/.." && pwd)
jar=$repo/target/jac-1.0-SNAPSHOT-all.jar
case $app in
	rs) main=ch.bruker.cmurs.CmuRsMain; type=2; program=CmuRsController;;
	bnl) main=ch.bruker.cmubnl.CmuBnlMain; type=3; program=CmuBnlController;;
	bhnl) main=ch.bruker.cmubhnl.CmuBhnlMain; type=4; program=CmuBhnlController;;
	rz) main=ch.bruker.cmurz.CmuRzMain; type=5; program=CmuRzController;;
	cf) main=ch.bruker.cmucf.CmuCfMain; type=6; program=CmuCfController;;
	jac) main=ch.bruker.jac.main.JFramework; type=0; program=JFramework;;
	*) echo "usage: $0 rz|rs|bnl|bhnl|cf|jac [DIR]" >&2; exit 2;;
esac
if [ "$JAC_SANDBOX" != 1 ]; then
	exec "$repo/scripts/jac-sandbox.sh" "$0" "$@"
fi
dir=$(mkdir -p "${2:-$PWD/controller-$app}" && cd "${2:-$PWD/controller-$app}" && pwd)
namespace=$([ "$app" = jac ] && echo jac || echo "cmu-$app")

# the values the boards send, kept if they are there
values() {
	[ -e "$dir/$1" ] || printf '%s\n' "${@:2}" > "$dir/$1"
}
values jac1.txt 'short 300  # super cap temperature (K)' 'short 22   # super cap voltage (V)' 'short 24   # supply voltage (V)'
values cmuio.txt 'float 80      # PT100 0 (K)' 'float 80      # PT100 1 (K)' 'float 500     # N2 pressure x 0.01 mbar' \
	"float $([ "$app" = cf ] && echo 0.5 || echo 0.01443)   # external input 1 (A or V)" 'byte 0        # bit 0 uncalibrated, bit 1 button' \
	'float 0.5     # external inputs 2..4 (CF)' 'float 0.5' 'float 0.5'
values cca.txt 'float 6       # water flow (l/min)' 'float 290     # water temperature (K)' 'float 295     # room temperature (K)' \
	'byte 4        # bit 2 compressor on'
values cca2.txt 'float 12      # water flow (l/min)' 'float 290     # water temperature (K)' 'float 0' \
	'float 295     # room temperature (K)' 'byte 4        # bit 2 compressor on'
values ln2.txt 'float 75      # LN2 level (%)' 'byte 0'
values compressor.txt 'TEA=80.0,30.0,18.0,0' 'PRA=290,0' 'STA=0301' 'ID1=1.6,12345' '5F95.0=1' '0D8F.0=150' '0D8F.1=250' \
	'0D8F.2=700' '0D8F.3=400' 'BB94.0=850' '7E90.0=2900' '454C.0=60000' '65A4.0=0'

# the installation: the jars the web server hands out, BIS, firmware files, where the BSMS is
mkdir -p /opt/jac/subsystem_firmware /opt/jac/flash/param /opt/jac/jar /opt/jac/user_software/servicegui /tmp/jac/app/cmd/os_to_app
cp "$jar" "/opt/jac/jar/$program.jar"
cp "$jar" /opt/jac/user_software/servicegui/ServiceGui.jar
for board in jacusb jachub cmuio cmucca cmucca2 ln2sensor; do
	touch "/opt/jac/subsystem_firmware/${board}_firmware_200101.bin"
done
production='$Production,Z100002,0007,A,V1,CH,2024-01-01#'
cat > /tmp/jac/bis.jsh <<EOF
for (String[] bis : new String[][] {{"JAC_BIS", "JAC", "0", "jac"}, {"APPLICATION_BIS", "$app", "$type", "$namespace"}}) {
    var p = new ch.bruker.jac.config.BisParameter();
    p.setName(bis[0]);
    p.updateRelatedObjects();
    p.setValue("\$Bis,1,2024-01-01,200,App,1#$production\$Name," + bis[1] + "#\$Type,1.0," + bis[2] + ",0," + bis[3] + "#\$EndBis,");
    p.updateRelatedObjects();
}
/exit
EOF
jshell --class-path "$jar" /tmp/jac/bis.jsh
printf 'Bool:\000' > /opt/jac/flash/param/CMU_USE_BSMS_PROXY_ADDRESS
printf 'Bool:\001' > /opt/jac/flash/param/CMU_USE_FIX_BSMS_ADDRESS
printf 'String:10:10.200.0.2' > /opt/jac/flash/param/CMU_BSMS_IP

# the boards
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
socat pty,raw,echo=0,link=/dev/ttyACM0 pty,raw,echo=0,link=/tmp/jac/bfbdevice &
boards=()
case $app in
	rz|rs) boards=(--port 0/0 --type 24 --telegram "$dir/cmuio.txt" --port 0/1 --type 25 --telegram "$dir/cca.txt");;
	bnl|bhnl) boards=(--port 0/0 --type 24 --telegram "$dir/cmuio.txt" --port 0/1 --type 25 --telegram "$dir/cca.txt"
		--port 0/2 --type 16 --telegram "$dir/ln2.txt");;
	cf) boards=(--port 0/0 --type 24 --telegram "$dir/cmuio.txt" --port 0/1 --type 26 --telegram "$dir/cca2.txt"
		--rs232 /tmp/jac/cca2rs232)
		socat pty,raw,echo=0,link=/tmp/jac/cca2rs232 pty,raw,echo=0,link=/tmp/jac/compressor &
		sleep 1
		java -cp "$jar" standin.compressor.Compressor /tmp/jac/compressor "$dir/compressor.txt" > "$dir/compressor.log" 2>&1 &;;
esac
sleep 1
java -cp "$jar" standin.bfb.BfbDevice /tmp/jac/bfbdevice --firmware 200101 --type 22 --port 0 --type 23 --firmware 200101 \
	--telegram "$dir/jac1.txt" "${boards[@]}" > "$dir/device.log" 2>&1 &

# the controller; its web pages' style sheet and start scripts are served from ./www
cd "$repo/002_bruker/src/main/resources"
"$repo/scripts/jac-host.sh" jac 10.200.0.1 "$repo/scripts/jac-os.sh" "$jar" java -cp "$jar" "$main" server
