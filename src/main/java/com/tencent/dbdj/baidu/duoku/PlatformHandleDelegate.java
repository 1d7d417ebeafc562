/*
 * Base type that each platform integration extends to serve PlatformHandle. Subclasses must
 * implement clean, initializeSDK, openLoginPage and openChargePage. Every other hook does nothing
 * by default: the menu hooks return false and getSid returns null, so a subclass overrides only
 * what its platform supports.
 */
package com.tencent.dbdj.baidu.duoku;

import android.view.Menu;
import android.view.MenuItem;

public abstract class PlatformHandleDelegate 
{
public abstract void clean();
	
public abstract void initializeSDK();

public void DestoryGame()
{
}

public void changeAccount()
{
}

public void hideFloatButton()
{
}

public void showFloatButton()
{
}

public void reallyEnterGame()
{
}

public void onSwitchAccount() 
{
}

public void doLogout() 
{
}

public boolean onCreateOptionsMenu (Menu menu)
{
	return false;
}

public boolean onOptionsItemSelected (MenuItem item)
{
	return false;
}

public boolean onPrepareOptionsMenu (Menu menu) 
{	
	return false;
}

public void onPause()
{
}

public void onResume()
{
}



public abstract void openLoginPage();

public abstract void openChargePage(int payType,String serverId,int roleID,int eleCoin);


public String getSid()
{
	return null;
}

}
