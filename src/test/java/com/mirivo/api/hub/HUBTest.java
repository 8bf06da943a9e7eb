package com.mirivo.api.hub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.HubDevice;

public class HUBTest {
	private static HUB openStandIn() throws Exception {
		HubDevice device = HubDevice.startPiped();
		return new HUB(device.getHubInputStream(), device.getHubOutputStream());
	}

	@Test
	public void getIdentReadsTheDeviceIdentification() throws Exception {
		HUB hub = openStandIn();
		HUBIdent ident = hub.getIdent();
		assertEquals("HUBIdent [Name=HUB stand-in,Version=1.0,Model=stub]", ident.toString());
		hub.close();
	}
}
