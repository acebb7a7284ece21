# /beginx/battleFaild.x: run after a lost battle. The battle has already put the map back and
# stopped the fighting script; the party is healed and play goes on.
func main
  nop
  b_aliveAllPlayer
  a_toCue "You were beaten. Your party wakes up, healed." 0
  end
