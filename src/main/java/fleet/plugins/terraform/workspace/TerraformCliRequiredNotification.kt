/*
 * Creates a shared warning notification in the calling change scope, saying that formatting needs
 * the Terraform CLI on PATH or a path set in the terraform-ls.terraform.path setting.
 */
package fleet.plugins.terraform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.BackendNotificationType
import fleet.common.notifications.SharedBackendNotificationEntity
import fleet.common.notifications.initSharedNotification
import fleet.kernel.newShared

// Shows a warning that the Terraform CLI is needed for formatting
internal object TerraformCliRequiredNotification : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.newShared(SharedBackendNotificationEntity::class) {
      initSharedNotification(this)
      title = "Terraform (CLI) is required for code formatting"
      // The ${'$'} template writes a literal dollar sign, so users see $PATH instead of an
      // interpolated value.
      description = """To reformat the code, please install Terraform, and make it available in ${'$'}PATH or specify the path to the binary via `terraform-ls.terraform.path` setting."""
      notificationType = BackendNotificationType.WARNING
    }
  }
}
