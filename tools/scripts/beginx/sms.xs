# /beginx/sms.x: the SMS shop. init (map's right soft key) lists the items and opens the window;
# menu position i is the buy index i. Confirming item i (menu, battle or activation page) makes the
# window run buy<i>: one SMS, and the purchase only when d_isSendOK says it went out. The window
# shows the result itself.
func main
  nop
  end

func init
  nop
  d_setSmsMenuItems "Gold x2" "Exp x2" "Soul x2" "Flying" "Activate the game" "One-hit kills +10" "Gold x2 (payment form)" 7
  d_setSmsDescript "Each item is bought with one SMS; the last through the payment form."
  d_toSmsMenuWin
  end

func buy0
  nop
  d_sendSms
  d_isSendOK
  je $r 0 done
  c_multiMoney 2
  end

func buy1
  nop
  d_sendSms
  d_isSendOK
  je $r 0 done
  c_multiExp 2
  end

func buy2
  nop
  d_sendSms
  d_isSendOK
  je $r 0 done
  c_multiSoul 2
  end

func buy3
  nop
  d_sendSms
  d_isSendOK
  je $r 0 done
  c_buyFly
  end

# activation (menu item 4 or the page d_activeGame opens): returnScript then wakes the thread
# parked by d_activeGame, if any
func buy4
  nop
  d_sendSms
  d_isSendOK
  je $r 0 back
  d_setBuyLable 4 1
back:
  returnScript
  end

# one-hit-kill uses: menu item 5, or item 8 when a battle runs out of them
func buy5
func buy8
  nop
  d_sendSms
  d_isSendOK
  je $r 0 done
  d_getBuyLable 8
  add $r 10
  d_setBuyLable 8 $r
  end

# Gold x2 through the vendor's payment form instead of an SMS: the form's listener resumes this
# thread with the outcome in d_isSendOK; the window then shows the result page
func buy6
  nop
  d_setDangleZifei "gold2" "1066" 2
  d_setSmsState 3
  d_isSendOK
  je $r 0 done
  c_multiMoney 2
  end

# revive after a party wipe (battle); the window then lets the battle go on or be lost
func buy9
  nop
  d_sendSms
  d_isSendOK
  je $r 0 done
  b_aliveAllPlayer
done:
  end
