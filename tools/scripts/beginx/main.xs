# /beginx/main.x: run once at start. Sets the cover's help and about pages, then shows the cover
# (music prompt first, then the sprite menu of /cover/coverMenu_m.sprite).
func main
  nop
  c_setHelpInfo "Arrows or 2/4/6/8 walk; walk into people and chests to use them; 5 or fire confirms. Left soft key: menu. Right soft key: SMS shop. 7: big map, 9: fly (both once flying is bought)."
  c_setAboutInfo "A tiny test world: a village, a shrine, one friend and a few wolves."
  c_toCover
  end
