/*
 * How threatening a drawn vehicle is, from SAFE through WARNING to DANGER (RadarThreatRender).
 */
package es.valbelor.bikeradar

enum class ThreatLevel { SAFE, WARNING, DANGER }
