// Stand-in for Fleet's smart mode protocol
package fleet.plugins.smartMode.protocol

class BackendRequirements
