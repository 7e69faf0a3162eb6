public class AutoNightVision extends BlockPacker
{
	
    private static int bossStartTime = 0;
    private static boolean autoHuntEnabled = false;    
    
	@Override
	public void cycleCursor()
	{
		super.start() ;
        lastCode = 24 ;
        cursor = 0 ;
        // Baseline for re-arming. The send repeats only after timer 220 rises above this value.
        bossStartTime = w_timerInit() ;
		autoHuntEnabled=true;
	}

	private static int w_timerInit()
	{
		return Unit.countInBag(220);
	}

	@Override
    protected void update()
    {
        if(!BlockPacker.isFinished(Unit.getCurrent()))
        {
            if(lastCode == MapState.map)
            {
                // At 150 or more the auto stops. Clearing currentAuto ends this routine.
                if(Unit.countInBag(220)<150)
                {
                    if(Unit.getCurrent().x == 365 && Unit.getCurrent().y == 335)
                    {
                    	if(autoHuntEnabled)
                    	{
                        	// Sends only once per arming. The flag is cleared afterward, so later
                        	// update calls skip the send until timer 220 moves past bossStartTime.
                        	Dispatcher.getInstance().useItem(Unit.getItem(219).id);
                            NetHelper.sleepQuietly(1000L);
                            autoHuntEnabled = false ;
                    	}
                        // re-arm once the timer has advanced past the last recorded value
                        if(Unit.countInBag(220) > bossStartTime)
                        {
                            bossStartTime = Unit.countInBag(220);
                            autoHuntEnabled = true ;
                        }
                    }
                    else
                    {
                        // Moves to dayCount 365 and dayMark 335 rather than sending anywhere else.
                        Unit.walkTo(365, 335);
                    }
                }
                else
                {
                    StringUtil.log("Xong!");
                    StringUtil.activeTask = null ;
                }
            }
            else
            {
                // Mode is not yet 24, so request it and check again on the next update.
                handleEvent(24, -1, -1, -1);
            	}   
        }
        else{BlockPacker.checkRespawn(true);}
    }

	@Override
	public String toString()
	{
		return "Auto NV 55";
	}
}
