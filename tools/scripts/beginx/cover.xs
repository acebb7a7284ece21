# /beginx/cover.x: run on each confirm in the cover menu. Entries: 0 new game, 1 continue,
# 2 help, 3 about, 4 volume, 5 exit, 6 more games; cover states 1 (save slots) and 3..6.
func main
  nop
  c_getCoverMenuSelect
  je $r 0 new
  je $r 6 more
  jg $r 1 page
  c_setCoverState 1
  end
page:
  add $r 1
  c_setCoverState $r
  end
more:
  c_setMoreGameState "http://localhost/"
  end
new:
  a_toTest
  c_clearCover
  loadSceneScript "/map/m1/m1.x"   # stops this thread and runs the map's main
