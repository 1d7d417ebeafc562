/*
 * A process-wide single access point that forwards game calls (menus, lifecycle, login, payment,
 * account and floating-button actions) to the PlatformHandleDelegate passed to init. Most forwards
 * do nothing when no delegate is set, returning false or null where a value is expected.
 * OpenLoginPage, OpenChargePage and initThirdPatformSDK call the delegate without a check, so init
 * with a non-null delegate must come first.
 */
package com.tencent.dbdj.baidu.duoku;

import android.view.Menu;
import android.view.MenuItem;

public class PlatformHandle 
{
private static PlatformHandle mInstance = null;

private PlatformHandleDelegate mThirdPlatform = null;

private PlatformHandle()
{
	mInstance = null;
	mThirdPlatform = null;
}

/**
 * Creates the instance on the first call; later calls return that same object.
 */
public static PlatformHandle getInstance()
{
	if (mInstance == null)
	{
		mInstance = new PlatformHandle();
	}
	return mInstance;
}

/**
 * Stores the delegate and starts its SDK at once. Passing null clears the delegate, so the checked
 * forwards become no-ops or return defaults.
 */
public void init(PlatformHandleDelegate thirdPlatform)
{
	mThirdPlatform = thirdPlatform;
	if (mThirdPlatform != null)
	{
		mThirdPlatform.initializeSDK();
	}
}

public PlatformHandleDelegate currentThridPartyInstance()
{
	return mThirdPlatform;
}

/**
 * Returns the delegate's answer, or false when no delegate is set.
 */
public boolean onCreateOptionsMenu(Menu menu) 
{
	if (currentThridPartyInstance() != null)
	{
		return currentThridPartyInstance().onCreateOptionsMenu(menu);
	}
	return false;
}

public boolean onOptionsItemSelected(MenuItem item)
{
	if (currentThridPartyInstance() != null)
	{
		return currentThridPartyInstance().onOptionsItemSelected(item);
	}
	return false;	
}	

public boolean onPrepareOptionsMenu (Menu menu) 
{	
	if (currentThridPartyInstance() != null)
	{
		return currentThridPartyInstance().onPrepareOptionsMenu(menu);
	}
	return false;
}

public void onPause()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().onPause();
	}
}

public void onResume()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().onResume();
	}
}


public void OpenLoginPage()
{
	currentThridPartyInstance().openLoginPage();
}

/**
 * Returns null when no delegate is set, which matches the delegate's default.
 */
public String GetSid()
{
	if (currentThridPartyInstance() != null)
	{
		return currentThridPartyInstance().getSid();
	}
	return null;
}

public void DestoryGame()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().DestoryGame();
	}
}

public void OpenChargePage(int payType,String serverId,int roleID,int eleCoin)
{
	currentThridPartyInstance().openChargePage(payType,serverId,roleID,eleCoin);
}

/**
 * Runs initializeSDK again on the current delegate; init already runs it once.
 */
public void initThirdPatformSDK()
{
	currentThridPartyInstance().initializeSDK();
}

public void changeAccount()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().changeAccount();
	}
}

public void clean()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().clean();
	}
}

public void hideFloatButton()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().hideFloatButton();
	}
}

public void showFloatButton()
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().showFloatButton();
	}
}

public void reallyEnterGame() 
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().reallyEnterGame();
	}
}

public void onSwitchAccount() 
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().onSwitchAccount();
	}
}

public void doLogout() 
{
	if (currentThridPartyInstance() != null)
	{
		currentThridPartyInstance().doLogout();
	}
}

}
