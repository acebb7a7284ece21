# /map/m1/ev.x: the event band at column 12 (type 1). A short cut-scene, played on each entry
# into the map: camera to the wolves' corner, shake, a wipe, a cue, camera back.
func main
  nop
  a_delEvent 1
  setControl 0
  a_moveViewToMap 25 25 1 2
  b_tremor 4 4 10
  pause 600
  a_toEffect 0
  a_toEffect 1
  a_toCue "Wolves howl in the south-east." 0
  a_moveViewToNpc 0 1 2
  setControl 1
  end
