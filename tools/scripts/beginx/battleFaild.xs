# /beginx/battleFaild.x: run after a lost battle (the fighting script is stopped). The battle
# has already put the map back; the party is healed and play goes on.
func main
  nop
  b_aliveAllPlayer
  a_toCue "You were beaten. Your party wakes up, healed." 0
  end
