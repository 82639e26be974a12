// Part of the platform stand-in (stubs/): the portal notification service, only declared.
package com.torneno.suiteapi.portal;

public interface PortalNotificationService {
}
