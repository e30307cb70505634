/*
 * Holds a square transform matrix, an optional bias vector and a number identifying the transform,
 * and writes a list of such transforms to a tag-based text file. The matrix row count is the
 * vector size written for each transform. Base classes refer to a transform through its number in
 * the CLASSXFORM lines that close the file.
 */
package ufpa.asr.hmm.adaptation;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import ufpa.asr.util.End;
import ufpa.asr.util.IO;

public class LinearTransform {
    
    double [][] m_dtransformMatrix;
    double[] bias;
    /**
     * Written after LINXFORM and repeated in CLASSXFORM lines; the two-argument constructor leaves
     * it at 0, so transforms built that way all carry the same number.
     */
    public int xformNumber;

    public LinearTransform(int fsize, boolean useBias){
        m_dtransformMatrix = new double[fsize][fsize];
        if( useBias )
            bias = new double[fsize];
        else
        	bias = null;
    	xformNumber = 0;
    }

    public LinearTransform(int fsize, boolean useBias, int nxform){
        m_dtransformMatrix = new double[fsize][fsize];
        if( useBias )
            bias = new double[fsize];
        else
        	bias = null;
    	xformNumber = nxform;
    }
    
    public double [][] getTransformMatrix(){
    	return m_dtransformMatrix;
    }

    /**
     * Row count of the matrix, or -1 when the matrix is null.
     */
    private int getSpaceDimension() {
    	if( m_dtransformMatrix != null )
    		return m_dtransformMatrix.length;
    	return -1;
    }
   

    
    /**
     * Writes a tag-based text file: a header, one LINXFORM section per transform, then one
     * CLASSXFORM line per base class that holds a transform from linTransfVec, so the numbers
     * written match.
     */
    public static void writeLinearTransformsToFile(String file, AdaptConfigurations.AdaptationKind adaptKind,
    		AdaptConfigurations.TransformKind xSet, String baseFile, ArrayList<Baseclass> classVec, ArrayList<LinearTransform> linTransfVec){
        try {
        	
        	FileWriter fw = new FileWriter(file);

        	String line;

            line = "~a \"" + file + "\"\n";
            fw.write(line);
            line = "<ADAPTKIND>" + adaptKind + "\n";
            fw.write(line);
            line = "<BASECLASS>~b \"" + baseFile + "\"\n";
            fw.write(line);
            line = "<XFORMSET>\n";
            fw.write(line);
            line = "<XFORMKIND>" + xSet + "\n";
            fw.write(line);
            // The count covers every entry of linTransfVec, including transforms that no base
            // class refers to.
            line = "<NUMXFORMS> " + linTransfVec.size() + "\n";
            fw.write(line);
            fw.flush();

            for(int st = 0; st < linTransfVec.size(); ++st){
                LinearTransform lt = linTransfVec.get(st);

                line = "<LINXFORM> " + lt.xformNumber + "\n";
                fw.write(line);
                line = "<VECSIZE> " + lt.getSpaceDimension() + "\n";
                fw.write(line);
               
                //bias
                if( lt.bias != null ){
                	double[] bias = lt.bias;
                    line = "<OFFSET> \n<BIAS> " + bias.length + "\n";
                    fw.write(line);
                    for( int i = 0; i < bias.length; ++i)
                    	fw.write(IO.format(bias[i]) + " ");
                    fw.write("\n");
                }
                
                //xform
                line = "<BLOCKINFO> 1 " + lt.getSpaceDimension() + "\n";
                fw.write(line);
                line = "<BLOCK> 1 \n" ;
                fw.write(line);

                double [][] W = lt.getTransformMatrix();
                int rows = W.length;
                // Reading W[0] needs at least one row, so a transform built with size 0 throws
                // here.
                int cols = W[0].length;
                line = "<XFORM> " + rows + " " + cols + "\n";
                fw.write(line);
                for(int i = 0; i < rows; ++i){
                    for(int j = 0; j < cols; ++j)
                        fw.write(IO.format(W[i][j]) + " ");
                    fw.write("\n");
                    fw.flush();
                }
            }//xforms

            line = "<XFORMWGTSET>\n";
            fw.write(line);
            for(int im = 0; im < classVec.size(); ++im){
                Baseclass basec = classVec.get(im);
                // Base classes without a transform get no CLASSXFORM line.
                if( basec.m_linearTransform == null )
                    continue;
                line = "<CLASSXFORM> " + basec.getClassNumber() + " " + basec.m_linearTransform.xformNumber + "\n";
                fw.write(line);
            }
            
            fw.close();
        } catch (IOException e) {
            End.throwError("It was not possible to open xform file "+file);
        }
        
        return;
    }

   
}
