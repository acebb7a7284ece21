# /npc/bigmap.x: run on confirm in the big map. Node 0 is map 1, node 1 map 2. The big map is
# closed first, because loadSceneScript stops this thread; label 0 cleared = place the player.
func main
  nop
  c_getMapIndex
  c_clearBigMap
  a_setLabel 0 0
  je $r 1 m2
  loadSceneScript "/map/m1/m1.x"
m2:
  loadSceneScript "/map/m2/m2.x"
