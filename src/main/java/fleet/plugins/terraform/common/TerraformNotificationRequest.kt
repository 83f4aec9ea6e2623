package fleet.plugins.terraform.common

// Notifications that the Terraform plugin asks Fleet to show
sealed class TerraformNotificationRequest {
  /**
   * Holds no data, so the type alone identifies the notification.
   */
  class TerraformLsNotAvailable : TerraformNotificationRequest()
}
