# /map/m2/m2.x: the shrine, reached from the big map. Shows the credits once (label 2).
func main
  nop
  a_loadMap "/map/m2.map"
  a_getLabel 0
  jne $r 0 placed
  a_setNpcPosition 0 4 4
  a_setLabel 0 1
placed:
  c_playMusic "map"
  b_showMapName "Shrine"
  a_toEffect 1
  a_getLabel 2
  jne $r 0 save
  a_setLabel 2 1
  c_drawStart "" "The end. Thank you for playing this tiny world." 0
save:
  b_saveRms 0
  end
