// Stand-in for Fleet's notifications
package fleet.common.notifications

import fleet.api.BackendNotificationType

class SharedBackendNotificationEntity {
  var title = ""
  var description = ""
  lateinit var notificationType: BackendNotificationType
}

fun initSharedNotification(entity: SharedBackendNotificationEntity) {
  entity.notificationType = BackendNotificationType.INFO
}
