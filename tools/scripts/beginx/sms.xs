# /beginx/sms.x: the SMS shop (map's right soft key; also run by the window's activation page).
# The window sets the flag read by d_getSelectOK: 0 while choosing, item + 1 on confirm, -1 on
# close. A purchase is granted only when d_isSendOK says the SMS went out. returnScript wakes a
# thread parked by d_activeGame (there is none when the soft key opened the shop).
func init
  nop
  d_setSmsMenuItems "Flying" "Gold x2" "Exp x2" "Soul x2" "One-hit kills +10" "Activate the game" 6
  d_setSmsDescript "Each item is bought with one SMS."
  d_toSmsMenuWin
wait:
  pause 100
  d_getSelectOK
  je $r 0 wait
  jl $r 0 done
  mov @pick $r
  d_sendSms
  d_isSendOK
  je $r 0 fail
  je @pick 1 fly
  je @pick 2 gold
  je @pick 3 exp
  je @pick 4 soul
  je @pick 5 kills
  d_setBuyLable 4 1
  jmp ok
fly:
  c_buyFly
  jmp ok
gold:
  c_multiMoney 2
  jmp ok
exp:
  c_multiExp 2
  jmp ok
soul:
  c_multiSoul 2
  jmp ok
kills:
  d_getBuyLable 8
  add $r 10
  d_setBuyLable 8 $r
ok:
  a_toCue "Thank you, the purchase is done." 0
  jmp done
fail:
  a_toCue "The SMS was not sent; nothing was bought." 0
done:
  returnScript
  end
