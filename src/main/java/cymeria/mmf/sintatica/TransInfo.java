package cymeria.mmf.sintatica;

/**
 * 
 * The TransInfo stores the transition matrix of a given HMM.
 * 
 */
public class TransInfo extends Macro {
    float[][] matrix;

    public TransInfo (char ch, String s) {
        super (ch, s);
    }

    public TransInfo (String name, float[][] m) {
        this.matrix = m;
        this.name = name;
    }

    public String toStringAsInHTK() {
        // Columns are assumed equal to rows; a shorter row throws, and a null matrix fails here.
        int n = this.matrix.length;
        String s = "<TRANSP> "+n+"\n";
        for (int i=0; i<n; i++){
            for (int k=0; k<n; k++) {
                s += " "+this.matrix[i][k];
            }
            s += "\n";
        }
        return s;
    }

    /**
     * Return the transition matrix of this macro
     * @return float[][] - the transition matrix
     */
    public float[][] getTransitionMatrix() {
        // Returns the stored array itself; edits change this macro.
        return this.matrix;
    }
}
