# /map/m1/m1.x: the village. main builds the map (also after loading a save); touch serves the
# NPC (id 10) and the chest (box 1), which both name this script.
# Labels: 0 = player placed on this map, 1 = gifts given.
func main
  nop
  a_loadMap "/map/m1.map"
  a_getLabel 0
  jne $r 0 placed
  a_setNpcPosition 0 4 4
  a_setLabel 0 1
placed:
  c_playMusic "map"
  b_showMapName "Village"
  a_addNpc 10 7 4 "/pnpc/npc1.sprite" "/pnpc/npc1.png" "/map/m1/m1.x" 0
  b_addBox 1 0 4 8 "/map/m1/m1.x"
  a_addEventArea 1 1 12 28 12 "/map/m1/ev.x"   # rows 1..28 of column 12 (the handler takes rows first)
  c_activeBourn 1
  c_activeSkillUp 1
  c_setIntoMapTag 0
  c_setIntoMapTag 1
  c_setCanFly 1 ""
  a_toEffect 1   # fade in: a new or loaded game keeps the map black until an odd wipe mode
  b_saveRms 0
  end

func touch
  nop
  b_getTouchObjId
  je $r 1 box
  a_say 10 "Welcome to the village, traveller. What do you need?" 0
  b_toSelect "Shop,Story fight,Task,Gifts,Activate,Bye"
  b_getSelect
  je $r 0 shop
  je $r 1 fight
  je $r 2 task
  je $r 3 gifts
  je $r 4 activate
  end
shop:
  b_toBuy 0 1 1
  end
fight:
  a_toSceneFight 0 "bg1" 1002 1
  a_isWin
  je $r 0 done
  a_updateTask 1 "The wolf king is beaten."
  a_say 10 "You beat the wolf king!" 0
  end
task:
  a_addTask 1 "Wolf king"
  a_updateTask 1 "Beat the wolf king: ask me for the story fight."
  a_toCue "New task: Wolf king" 0
  end
gifts:
  a_getLabel 1
  jne $r 0 given
  a_setLabel 1 1
  b_addMoney 500
  b_addSoul 200
  b_addItemToBag 0 1 3
  b_addItemToBag 0 4 1
  b_addItemToBag 1 1 1
  b_addBattleRole 300
  a_toCue "Gifts: 500 gold, 200 soul, 3 potions, a tonic, a weapon and a companion." 0
  end
given:
  a_say 10 "I have nothing more to give." 0
  end
activate:
  d_gameIsActive
  jne $r 0 active
  d_activeGame
  nop   # returnScript resumes this thread one instruction on: the nops absorb that step
  nop
  d_gameIsActive
  jne $r 0 active
  a_say 10 "The game is not activated." 0
  end
active:
  a_say 10 "The game is activated." 0
  end
box:
  b_isBoxClose 1
  je $r 0 done
  b_openBox 1
  b_addMoney 100
  b_addItemToBag 0 1 1
  a_toCue "The chest holds 100 gold and a potion." 0
done:
  end
