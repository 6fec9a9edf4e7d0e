#!/usr/bin/env bash
# Installs MariaDB (Debian's mariadb-server) where it is missing, starts it, and creates the
# databases and the user that the programs and the tests use.
set -euo pipefail
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1 && ! [ -x /usr/sbin/mariadbd ]; then
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server >/dev/null
fi
# The programs name their tables in mixed case (CAH_CAD here, cah_cad there): table names are
# compared without case, as the code expects.
CNF=/etc/mysql/mariadb.conf.d/60-security.cnf
if ! [ -f $CNF ]; then
    printf '[mysqld]\nlower_case_table_names=1\n' | $SUDO tee $CNF >/dev/null
    if $SUDO mariadb-admin ping >/dev/null 2>&1; then
        # tables made before this setting would no longer be found: start the databases anew
        for db in cah kdh cah_test kdh_test kdh_web_test kdh_iop_test dba_test; do
            $SUDO mariadb -e "DROP DATABASE IF EXISTS $db"
        done
        $SUDO mariadb-admin shutdown
        while $SUDO mariadb-admin ping >/dev/null 2>&1; do sleep 1; done
    fi
fi
if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld && $SUDO chown mysql:mysql /run/mysqld
    ($SUDO /usr/sbin/mariadbd --user=mysql >/tmp/mariadb.log 2>&1 &)
    for i in $(seq 1 60); do $SUDO mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
$SUDO mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
CREATE USER IF NOT EXISTS 'security'@'127.0.0.1' IDENTIFIED BY 'security';
CREATE DATABASE IF NOT EXISTS cah CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS kdh CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS cah_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS kdh_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS kdh_web_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS kdh_iop_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS dba_test CHARACTER SET utf8mb4;
GRANT ALL PRIVILEGES ON `cah%`.* TO 'security'@'localhost';
GRANT ALL PRIVILEGES ON `kdh%`.* TO 'security'@'localhost';
GRANT ALL PRIVILEGES ON `dba%`.* TO 'security'@'localhost';
GRANT ALL PRIVILEGES ON `cah%`.* TO 'security'@'127.0.0.1';
GRANT ALL PRIVILEGES ON `kdh%`.* TO 'security'@'127.0.0.1';
GRANT ALL PRIVILEGES ON `dba%`.* TO 'security'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: user security/security, databases cah, kdh and the *_test ones"
