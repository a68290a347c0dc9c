# Turns the committed R.java into an aapt2 --stable-ids list, so the linked table keeps its numbers.
/final class [a-z]/ { t = $0; sub(/.*class[ \t]+/, "", t); sub(/[^A-Za-z0-9_].*/, "", t) }
/static final int/  { e = $0; sub(/.*int[ \t]+/, "", e)
                      n = e; sub(/[ \t=].*/, "", n)
                      v = e; sub(/.*=[ \t]*/, "", v); sub(/[ \t;].*/, "", v)
                      print pkg ":" t "/" n " = " v }
