/*
 * Lists five compressor models, each holding a fixed integer id in its public id field.
 */
package ch.bruker.cmu.logic.feature.compr;

public enum CompessorModel {
    CRYOMECH_CP8xx_CP10x(0),
    CRYOMECH_CP28xx_CPA28xx(1),
    CRYOMECH_CP1110_CPA1110(2),
    SUMITOMO_F50(3),
    SUMITOMO_F70(4);

    public int id;

    CompessorModel(int id) {
        this.id = id;
    }
}
