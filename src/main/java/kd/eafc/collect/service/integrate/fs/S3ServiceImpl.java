/*
 * Downloads objects from an S3-compatible store described by a FileSystem, using its bucket and
 * the caller's object key. The client is built lazily, kept in a field and reused until close
 * shuts it down. testConnect always closes it, but getObject leaves it open for the caller to
 * close.
 */
package kd.eafc.collect.service.integrate.fs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3Object;

import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class S3ServiceImpl implements FileSystemService {
    private static final Log log = LogFactory.getLog(S3ServiceImpl.class);
    /**
     * Only 1 is supported. Any other value fails when the client is first needed.
     */
    private Integer storeType;
    private FileSystem fileSystem;

    public S3ServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
        //默认走minio
        this.storeType = 1;
    }

    public S3ServiceImpl(FileSystem fileSystem, Integer storeType) {
        this.fileSystem = fileSystem;
        this.storeType = storeType;
    }

    private AmazonS3 s3Client = null;

    @Override
    public void getObject(String filePath, OutputStream out) {

        // try-with-resources closes the S3 object. Errors are logged and thrown to the caller as
        // KDBizException.
        try (S3Object o = getS3Client().getObject(fileSystem.getBucket(), filePath);) {
            // Copies the whole object body. out is left open and stays owned by the caller.
            IOUtils.copy(o.getObjectContent(), out);
        } catch (Exception e) {
            log.error("从桶{}中获取{}异常:{}", fileSystem.getBucket(), filePath, e);
            // Every failure, including an unsupported storeType, reaches the caller as the same
            // message, with the details only in the log.
            throw new KDBizException(ResManager.loadKDString("下载文件失败", "S3ServiceImpl_1", "eafc-collect"));
        }
    }

    @Override
    public boolean testConnect() {
        try {
            // 尝试进行一次桶检查，如果能执行成功说明连接正常
            getS3Client();
            // Gives false both when the bucket is absent and when building the client or the call
            // fails.
            return s3Client.doesBucketExistV2(fileSystem.getBucket());
        } catch (Exception e) {
            return false;
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        if (null != s3Client) {
            s3Client.shutdown();
            // Cleared so the next call builds a fresh client.
            s3Client = null;
        }
    }

    private AmazonS3 getS3Client() throws Exception {
        if (s3Client == null) {
            if (1 == storeType){
                // The user and password serve as access key and secret key. Signing is forced to
                // SigV4, and path-style access puts the bucket in the path rather than in the host
                // name.
                BasicAWSCredentials credentials = new BasicAWSCredentials(fileSystem.getUser(), fileSystem.getPassword());
                ClientConfiguration cc = new ClientConfiguration();
                cc.setSignerOverride("AWSS3V4SignerType");
                // 创建 S3 客户端配置
                s3Client = AmazonS3ClientBuilder.standard()
                        // 区域参数仅作占位，与 MinIO 等服务器交互时可为任意值
                        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(getUrl(), Regions.US_EAST_1.name()))
                        .withPathStyleAccessEnabled(true)
                        .withClientConfiguration(cc)
                        .withCredentials(new AWSStaticCredentialsProvider(credentials))
                        .build();
                log.info("存储方案->minio");
            }else {
                log.error("没有适配到合适的存储方案");
                throw new KDBizException(ResManager.loadKDString("没有适配到合适的存储方案", "S3ServiceImpl_0", "eafc-collect"));
            }
        }
        return s3Client;
    }

    private String getUrl() {
        return String.format(fileSystem.getIp().startsWith("http") ? "%s:%d" : "http://%s:%d", fileSystem.getIp(), fileSystem.getPort());
    }

}
