#!/usr/bin/env bash
# Starts a throw-away OpenSSH server on 127.0.0.1 for the SSH jobs, with its own config, host key and user key in DIR,
# on a free port, for the current user. Prints the port. Stop it with: kill $(cat DIR/sshd.pid)
set -euo pipefail
dir=$(realpath -m "${1:?usage: local-sshd.sh DIR}")
mkdir -p "$dir"
[ "$(id -u)" != 0 ] || mkdir -p /run/sshd
[ -f "$dir/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_key"
[ -f "$dir/user_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/user_key"
cp "$dir/user_key.pub" "$dir/authorized_keys"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
cat > "$dir/sshd_config" <<CONFIG
ListenAddress 127.0.0.1
Port $port
HostKey $dir/host_key
AuthorizedKeysFile $dir/authorized_keys
PidFile $dir/sshd.pid
StrictModes no
UsePAM no
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
Subsystem sftp internal-sftp
CONFIG
/usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
echo "$port"
