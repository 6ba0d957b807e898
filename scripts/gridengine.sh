#!/usr/bin/env bash
# Installs, configures and starts a single-host Grid Engine (Debian's packages) on this
# machine, as root: qmaster and execd, the queue all.q and the parallel environment smp that
# the settings name (scheduler.sge.queue, scheduler.sge.parallel.environment), and the DRMAA
# library. Safe to re-run: it leaves what is there alone.
set -euo pipefail
H=$(hostname)
CELL=/var/lib/gridengine/default/common

if ! command -v qconf >/dev/null || [ ! -f /usr/share/java/drmaa.jar ] || ! ls /usr/lib/*/libdrmaa.so >/dev/null 2>&1; then
  for p in gridengine-common gridengine-master gridengine-exec gridengine-client; do
    echo "$p shared/gridengineconfig boolean true
$p shared/gridenginecell string default
$p shared/gridenginemaster string $H" | debconf-set-selections
  done
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends gridengine-master \
    gridengine-exec gridengine-client gridengine-drmaa1.0 gridengine-drmaa-dev libdrmaa1.0-java libjemalloc2
fi

# the host name resolves to 127.0.0.1, which resolves back to localhost
echo "$H localhost" > $CELL/host_aliases
echo "$H" > $CELL/act_qmaster
chown sgeadmin:sgeadmin $CELL/host_aliases $CELL/act_qmaster

pgrep -x sge_qmaster >/dev/null || /etc/init.d/gridengine-master start
for _ in $(seq 1 60); do qconf -sh >/dev/null 2>&1 && break; sleep 1; done

work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
qconf -sh | grep -qx "$H" || qconf -ah "$H"
qconf -ss | grep -qx "$H" || qconf -as "$H"

qconf -sconf global > "$work/global"
if ! grep -q '^min_uid *0$' "$work/global" || ! grep -q '^min_gid *0$' "$work/global"; then
  sed -i 's/^min_uid .*/min_uid 0/; s/^min_gid .*/min_gid 0/' "$work/global"
  qconf -Mconf "$work/global"
fi

qconf -ssconf > "$work/sched"
sed -i 's/^schedule_interval .*/schedule_interval 0:0:2/; s/^flush_submit_sec .*/flush_submit_sec 1/; s/^flush_finish_sec .*/flush_finish_sec 1/' "$work/sched"
qconf -Msconf "$work/sched" >/dev/null

if ! qconf -se "$H" >/dev/null 2>&1; then
  printf 'hostname %s\nload_scaling NONE\ncomplex_values NONE\nuser_lists NONE\nxuser_lists NONE\nprojects NONE\nxprojects NONE\nusage_scaling NONE\nreport_variables NONE\n' "$H" > "$work/host"
  qconf -Ae "$work/host"
fi

if ! qconf -sp smp >/dev/null 2>&1; then
  printf 'pe_name smp\nslots 9999\nuser_lists NONE\nxuser_lists NONE\nstart_proc_args NONE\nstop_proc_args NONE\nallocation_rule $pe_slots\ncontrol_slaves FALSE\njob_is_first_task TRUE\nurgency_slots min\naccounting_summary FALSE\nqsort_args NONE\n' > "$work/smp"
  qconf -Ap "$work/smp"
fi

if ! qconf -sq all.q >/dev/null 2>&1; then
  qconf -sq > "$work/all.q"
  sed -i "s/^qname .*/qname all.q/; s/^hostlist .*/hostlist $H/; s/^slots .*/slots $(nproc)/; s/^pe_list .*/pe_list smp/; s|^shell .*|shell /bin/bash|; s/^load_thresholds .*/load_thresholds NONE/" "$work/all.q"
  qconf -Aq "$work/all.q"
fi

pgrep -x sge_execd >/dev/null || /etc/init.d/gridengine-exec start
for _ in $(seq 1 60); do
  state=$(qstat -f -q all.q 2>/dev/null | awk -v q="all.q@$H" '$1 == q { print $6 }')
  if qstat -f -q all.q 2>/dev/null | grep -q "^all.q@$H" && [ -z "$state" ]; then
    echo "Grid Engine is ready"; exit 0
  fi
  sleep 1
done
echo "Grid Engine did not become ready" >&2
qstat -f >&2 || true
exit 1
