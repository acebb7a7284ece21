# /npc/foe.x: a roaming enemy (map trigger kind 2, data /npc/foe) touched the player.
# a_toFight picks up to 3 of the listed ids; the player may run.
func touch
  nop
  a_toFight 1 "bg1" 1001 1001 1001 3
  end
