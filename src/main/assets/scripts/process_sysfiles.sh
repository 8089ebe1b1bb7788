# Writes this device's audio findings for the problem report (RptRecordIssueActivity), which runs
#   sh process_sysfiles.sh <log file> <mode>
# with mode naming the runner that was tried, and zips the log file as hardware_al.dat.
{
	echo "mode: $2"
	id
	for f in /proc/asound/version /proc/asound/cards /proc/asound/pcm /proc/asound/devices; do
		echo "== $f"
		cat "$f"
	done
	echo "== audio properties"
	getprop | grep -i audio
} > "$1" 2>&1
