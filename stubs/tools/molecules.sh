# STAND-IN helper for the command-line tool stand-ins in this folder (see README, stubs/):
# reads molecules, with no chemistry, from a screening library (an .ldb folder whose log/*.dat
# files hold SD records) or from a file in sdf/sd, smi or mol2 (each also gzipped), and writes
# them as SD records, each ending with a "$$$$" line.

sd_records() { # path
  local path=$1 file
  if [ -d "$path" ]; then
    [ -d "$path/log" ] || { echo "ERROR: $path is not a screening library (no log folder)"; return 1; }
    for file in "$path"/log/*.dat; do
      [ -f "$file" ] && cat "$file"
    done
    return 0
  fi
  [ -r "$path" ] || { echo "ERROR: Cannot read $path"; return 1; }
  case "$path" in
    *.gz) zcat "$path" | sd_from_format "${path%.gz}" ;;
    *) sd_from_format "$path" < "$path" ;;
  esac
}

sd_from_format() { # name whose ending tells the format of standard input
  case "$1" in
    *.sdf|*.sd) cat ;;
    *.smi) awk 'NF { printf "%s\n  stand-in\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n> <SMILES>\n%s\n\n$$$$\n", (NF > 1 ? $2 : "molecule" NR), $1 }' ;;
    *.mol2) awk '/^@<TRIPOS>MOLECULE/ { getline; printf "%s\n  stand-in\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n$$$$\n", $0 }' ;;
    *) echo "ERROR: Unknown molecule file type: $1"; return 1 ;;
  esac
}

split_records() { # folder first last: writes molecules first..last (1-based, last -1 = all) of
                  # standard input as the files 1, 2, ... of folder, and prints their count
  awk -v dir="$1" -v first="$2" -v last="$3" '
    { record = record $0 "\n" }
    /^\$\$\$\$/ {
      n++
      if (n >= first && (last < 0 || n <= last)) { kept++; file = dir "/" kept; printf "%s", record > file; close(file) }
      record = ""
    }
    END { print kept + 0 }'
}
