public class AutoNightVision extends BlockPacker
{
	
    private static int baseline = 0;
    private static boolean armed = false;    
    
	@Override
	public void begin()
	{
		super.start() ;
        workMap = 24 ;
        workZone = 0 ;
        // Baseline for re-arming. The send repeats only after the count of item 220 rises above this value.
        baseline = itemCount() ;
		armed=true;
	}

	private static int itemCount()
	{
		return Unit.countInBag(220);
	}

	@Override
    protected void update()
    {
        if(!BlockPacker.isDead(Unit.getCurrent()))
        {
            if(workMap == MapState.map)
            {
                // At 150 or more the auto stops. Clearing StringUtil.activeTask ends this routine.
                if(Unit.countInBag(220)<150)
                {
                    if(Unit.getCurrent().x == 365 && Unit.getCurrent().y == 335)
                    {
                    	if(armed)
                    	{
                        	// Sends only once per arming. The flag is cleared afterward, so later
                        	// update calls skip the send until the count of item 220 moves past baseline.
                        	Dispatcher.getInstance().useItem(Unit.getItem(219).id);
                            NetHelper.sleepQuietly(1000L);
                            armed = false ;
                    	}
                        // re-arm once the timer has advanced past the last recorded value
                        if(Unit.countInBag(220) > baseline)
                        {
                            baseline = Unit.countInBag(220);
                            armed = true ;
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
                goTo(24, -1, -1, -1);
            	}   
        }
        else{BlockPacker.revive(true);}
    }

	@Override
	public String toString()
	{
		return "Auto NV 55";
	}
}
